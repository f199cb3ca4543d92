<div class="news">
<h3>{{TITLE}}</h3>
<div class="summary">{{SUMMARY}}</div>
<div class="description">{{DESCRIPTION}}</div>
<p class="info">{{DATE}} by <span class="author">{{AUTHOR}}</span></p>
</div>
