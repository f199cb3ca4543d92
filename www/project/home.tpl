<h2>{{NAME}}</h2>
<div class="description">{{DESCRIPTION}}</div>
<h2>News</h2>
{{NEWS}}
