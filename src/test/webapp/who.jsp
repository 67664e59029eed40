<%
	session.setAttribute("who", "session");
	if (request.getParameter("attr") != null) request.setAttribute("who", "attribute");
%><jsp:forward page="/report/params"/>
