<%@ include file="form.jspf" %><%
	FormData form = form(pageContext, Main.class);
	List msgs = run(form, request, response);
	if (msgs == null) return;
%><html>
<head><title>JRServlet: settings</title></head>
<body>
<h1>Settings</h1>
<%= messages(msgs) %>
<form method="post" action="main.jsp">
<table>
<%= field(form, "Driver", "drivers") %>
<%= field(form, "URL", "url") %>
<%= field(form, "User", "user") %>
<tr><th>Password</th><td><input type="password" name="password" value="<%= h(form.getData("password")) %>"></td></tr>
<%= field(form, "Max connections", "maxConnect") %>
<%= field(form, "Min connections", "minConnect") %>
<%= field(form, "Security class", "type") %>
</table>
<input type="submit" value="Save"> <a href="index.jsp">Back</a>
</form>
</body>
</html>
