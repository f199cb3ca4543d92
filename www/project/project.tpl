<h1><img src="logo" alt="" width="64" height="64"> {{TITLE}}</h1>
<nav><ul>
{{MENU}}
</ul></nav>
<article>
{{CONTENT}}
</article>
