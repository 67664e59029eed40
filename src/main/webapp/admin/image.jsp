<%@ include file="form.jspf" %><%
	FormData form = form(pageContext, jp.zenvovex.jrservlet.form.data.Image.class);
	List msgs = run(form, request, response);
	if (msgs == null) return;
%><html>
<head><title>JRServlet: image</title></head>
<body>
<h1>Image</h1>
<%= messages(msgs) %>
<form method="post" action="image.jsp">
<table>
<%= field(form, "ID", "id") %>
<%= field(form, "Data class", "dataClass") %>
</table>
<input type="submit" value="Save">
<%-- opened for an existing definition (?url= or ?id=) --%>
<% if (request.getQueryString() != null) { %><input type="submit" name="DEL" value="Delete"><% } %>
<a href="index.jsp">Back</a>
</form>
</body>
</html>
