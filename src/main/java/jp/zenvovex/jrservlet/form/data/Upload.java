/*
 * Receives an uploaded design file for an existing design definition and hands its bytes to that
 * definition. The constructor finds the DesignDef by the url parameter, setData parses the
 * multipart request, validate checks the file, and logic streams it to writeDesignXML. setData
 * must run before validate and logic, since only it sets _FileItem.
 */
package jp.zenvovex.jrservlet.form.data;

import com.zenvovex.taglib.core.FormData;
import com.zenvovex.taglib.core.ValidateError;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import jp.zenvovex.jrservlet.config.DesignConfig;
import jp.zenvovex.jrservlet.config.DesignDef;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;

public class Upload implements FormData {

	private DesignConfig _DesignConfig;
	private DesignDef _DesignDef = null;
	private ServletContext _ServletContext = null;
	private FileItem _FileItem;

	public Upload(PageContext pageContext) {

		_DesignConfig = (DesignConfig)
			pageContext.findAttribute(DesignConfig.FIND_KEY);

		ServletRequest req = pageContext.getRequest();

		_ServletContext = pageContext.getServletContext();

		String url = req.getParameter("url");
		_DesignDef = (DesignDef)_DesignConfig.getDesignDef().get(url);
	}

	public Object getData(String key) {
		// Every key yields an empty string, so this form shows no stored values.
		return "";
	}

	public void setData(HttpServletRequest request) throws JspException {

		DiskFileUpload fu = new DiskFileUpload();

		try {
			List fileList = fu.parseRequest(request);

			for (Iterator it = fileList.iterator();it.hasNext();) {
				FileItem fi = (FileItem)it.next();
				// Only the first part whose field name is fileName is kept, and the loop ends as
				// soon as it is found.
				if (fi.getFieldName().equals("fileName")) {
					_FileItem = fi;
					return;
				}
			}
		} catch (FileUploadException e) {
			throw new JspException(e);
		}
	}

	public void validate() throws ValidateError {
		ValidateError validateError = new ValidateError();
		// An empty client file name or a zero-length body is rejected, with the name checked
		// first.
		if (JrsValidator.checkEmpty(_FileItem.getName())) {
			validateError.setMsg("デザインファイルは必須項目です。");
		} else
		if (_FileItem.getSize() <= 0) {
			validateError.setMsg("指定されたファイルにデータがありません。");
		}

		if (!validateError.getMsg().isEmpty()) throw validateError;
	}

	public void logic() throws JspException {
		try {
			InputStream in = _FileItem.getInputStream();
			_DesignDef.writeDesignXML(_ServletContext,in);
		} catch (IOException e) {
			throw new JspException(e);
		}

	}

}
