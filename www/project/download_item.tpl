<tr><td><a href="getFile?id={{ID}}">{{NAME}}</a></td><td>{{SIZE}}</td><td>{{DATE}}</td></tr>
