<%@ page import="java.security.Principal, javax.security.auth.Subject, javax.security.jacc.PolicyContext" %>
<html>
<body>
<p>Caller: <%= request.getUserPrincipal().getName() %></p>
<ul>
<% Subject subject = (Subject) PolicyContext.getContext("javax.security.auth.Subject.container");
   for (Principal principal : subject.getPrincipals()) { %>
<li><%= principal %></li>
<% } %>
</ul>
</body>
</html>
