<section class="project">
<a href="{{SHORTNAME}}/"><img src="{{SHORTNAME}}/logo" alt="" width="64" height="64"> <h2>{{NAME}}</h2></a>
<div class="description">{{DESCRIPTION}}</div>
</section>
