# Sample data for the program's runs and tests. Run with
# `bin/rails runner -e production /abs/path/seed.rb` from /usr/share/redmine.
# Running it again removes the sample projects and makes the same data anew.
require 'zlib'
require 'tmpdir'

key = File.read(File.expand_path('../config', __dir__))[/^KEY=(.*)$/, 1].strip

Setting.rest_api_enabled = '1'
admin = User.find_by!(login: 'admin')
Token.where(user: admin, action: 'api').delete_all
Token.create!(user: admin, action: 'api').update_column(:value, key)
role = Role.givable.sorted.first

def time(s)
  Time.utc(*s.split(/[- :]/).map(&:to_i))
end

def png
  chunk = ->(type, data) { [data.bytesize].pack('N') + type + data + [Zlib.crc32(type + data)].pack('N') }
  rows = (0...8).map { "\x00".b + ("\x20\x60\xc0".b * 8) }.join
  "\x89PNG\r\n\x1a\n".b + chunk.('IHDR', [8, 8, 8, 2, 0, 0, 0].pack('NNCCCCC')) +
    chunk.('IDAT', Zlib::Deflate.deflate(rows)) + chunk.('IEND', '')
end

def attach(container, author, name, content, created)
  path = File.join(Dir.tmpdir, name)
  File.binwrite(path, content)
  a = Attachment.new(file: File.open(path, 'rb'), author: author, filename: name, description: name)
  a.container = container
  a.save!
  a.update_column(:created_on, time(created))
end

def wiki_page(project, title, text, author)
  page = WikiPage.new(wiki: project.wiki, title: title)
  page.content = WikiContent.new(text: text, author: author)
  page.save!
  page
end

Project.where(identifier: %w[alpha beta gamma]).each(&:destroy)

projects = {}
{
  'alpha' => ['Alpha', "Alpha is a *small* tool.\n\nIt keeps _notes_."],
  'beta' => ['Beta', 'Beta is the second project.'],
  'gamma' => ['Gamma', 'Gamma is not shown.']
}.each do |identifier, (name, description)|
  p = Project.new(name: name, identifier: identifier, description: description, is_public: true)
  p.enabled_module_names = %w[news wiki files]
  p.save!
  Member.create!(project: p, user: admin, roles: [role]) unless identifier == 'gamma'
  projects[identifier] = p
end
# A group's membership, which lists no user.
Member.create!(project: projects['gamma'], principal: Group.find_or_create_by!(lastname: 'Testers'), roles: [role])

alpha = projects['alpha']
[['First release', 'First release', "Version *1.0* is out.", '2026-03-01 09:00:00'],
 ['Second release', 'Second release', "Version *2.0* brings _speed_.", '2026-04-01 09:00:00']].each do |title, summary, description, created|
  n = News.create!(project: alpha, author: admin, title: title, summary: summary, description: description)
  n.update_column(:created_on, time(created))
end

alpha.reload
wiki_page(alpha, 'Installation', "h2. Install\n\nRun *make install*.", admin)
wiki_page(alpha, 'Usage', "h2. Use\n\nStart it with _alpha run_.", admin)
notes = wiki_page(alpha, 'Notes', "Other notes.", admin)
attach(notes, admin, 'logo.png', png, '2026-03-02 10:00:00')

attach(alpha, admin, 'notes.txt', "Alpha notes, one line.\n", '2026-03-03 10:00:00')
attach(alpha, admin, 'alpha-1.0.txt', "alpha 1.0 release archive\n" * 50, '2026-03-04 10:00:00')

alpha.update_column(:updated_on, time('2026-05-01 12:00:00'))
projects['beta'].update_column(:updated_on, time('2026-06-01 12:00:00'))
projects['gamma'].update_column(:updated_on, time('2026-07-01 12:00:00'))
puts 'Sample data seeded'
