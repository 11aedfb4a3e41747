<%@ page contentType="text/html;charset=UTF-8" %><html>
<head><title>page</title></head>
<body>JSP page <%= request.getRequestURI() %></body>
</html>
