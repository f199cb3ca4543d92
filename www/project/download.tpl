<h2>Downloads</h2>
<table>
<tr><th>File</th><th>Size</th><th>Date</th></tr>
{{DOWNLOADS}}
</table>
