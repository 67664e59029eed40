<%@ include file="form.jspf" %><%
	Index form = new Index(pageContext);
%><html>
<head><title>JRServlet</title></head>
<body>
<h1>JRServlet</h1>
<h2>Settings</h2>
<table>
<tr><th>Driver</th><td><%= h(form.getData("drivers")) %></td></tr>
<tr><th>URL</th><td><%= h(form.getData("url")) %></td></tr>
<tr><th>User</th><td><%= h(form.getData("user")) %></td></tr>
<tr><th>Max connections</th><td><%= h(form.getData("maxConnect")) %></td></tr>
<tr><th>Min connections</th><td><%= h(form.getData("minConnect")) %></td></tr>
<tr><th>Security class</th><td><%= h(form.getData("type")) %></td></tr>
</table>
<p><a href="main.jsp">Edit settings</a></p>
<h2>Designs</h2>
<table>
<tr><th>URL</th><th>Output</th><th>Download</th><th>Data class</th><th></th></tr>
<% for (Iterator i = form.getIterator("desigin"); i.hasNext();) { DesignDef d = (DesignDef)i.next(); %>
<tr><td><a href="design.jsp?url=<%= h(u(d.getUrl())) %>"><%= h(d.getUrl()) %></a></td>
<td><%= h(d.getOutType()) %></td><td><%= d.getDownLoad() %></td><td><%= h(d.getDataClass()) %></td>
<td><a href="upload.jsp?url=<%= h(u(d.getUrl())) %>">Upload design</a> <a href="../report/<%= h(d.getUrl()) %>">Report</a></td></tr>
<% } %>
</table>
<p><a href="design.jsp">Add a design</a></p>
<h2>Images</h2>
<table>
<tr><th>ID</th><th>Data class</th></tr>
<% for (Iterator i = form.getIterator("image"); i.hasNext();) { ImageDef d = (ImageDef)i.next(); %>
<tr><td><a href="image.jsp?id=<%= h(u(d.getId())) %>"><%= h(d.getId()) %></a></td><td><%= h(d.getDataClass()) %></td></tr>
<% } %>
</table>
<p><a href="image.jsp">Add an image</a></p>
</body>
</html>
