<li class="{{CLASS}}"><a href="{{URL}}">{{NAME}}</a></li>
