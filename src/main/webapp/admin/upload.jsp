<%@ include file="form.jspf" %><%
	FormData form = form(pageContext, Upload.class);
	List msgs = run(form, request, response);
	if (msgs == null) return;
	String url = request.getParameter("url");
%><html>
<head><title>JRServlet: upload</title></head>
<body>
<h1>Upload the design of <%= h(url) %></h1>
<%= messages(msgs) %>
<form method="post" action="upload.jsp?url=<%= h(u(url)) %>" enctype="multipart/form-data">
<input type="file" name="fileName">
<input type="submit" value="Upload"> <a href="index.jsp">Back</a>
</form>
</body>
</html>
