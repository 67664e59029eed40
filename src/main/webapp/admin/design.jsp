<%@ include file="form.jspf" %><%@ page import="com.zenvovex.taglib.html.OptionData" %><%
	Design form = (Design)form(pageContext, Design.class);
	List msgs = run(form, request, response);
	if (msgs == null) return;
	OptionData[] options = form.getOptions("outType");
%><html>
<head><title>JRServlet: design</title></head>
<body>
<h1>Design</h1>
<%= messages(msgs) %>
<form method="post" action="design.jsp">
<table>
<%= field(form, "URL", "url") %>
<tr><th>Output</th><td><select name="outType">
<% for (int i = 0; i < options.length; i++) { %>
<option value="<%= h(options[i].getValue()) %>"<%= options[i].getValue().equals(form.getValue("outType")) ? " selected" : "" %>><%= h(options[i].getLabel()) %></option>
<% } %>
</select></td></tr>
<tr><th>Download</th><td><input type="checkbox" name="downLoad" value="ON"<%= "ON".equals(form.getData("downLoad")) ? " checked" : "" %>></td></tr>
<%= field(form, "Data class", "dataClass") %>
</table>
<input type="submit" value="Save">
<%-- opened for an existing definition (?url= or ?id=) --%>
<% if (request.getQueryString() != null) { %><input type="submit" name="DEL" value="Delete"><% } %>
<a href="index.jsp">Back</a>
</form>
</body>
</html>
