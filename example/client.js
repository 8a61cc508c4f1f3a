// A small import client that serves its data from this script: two projects, a few users, a group,
// custom fields, issues with comments, an attachment, a work item, a tag, a link, an article and history.
// Timestamps are in the first default format of the import ("yyyy-MM-dd'T'HH:mm:ss.SSSX").

const users = {
  jane: {id: 'u1', name: 'jane', fullName: 'Jane Doe', email: 'jane@example.com', type: 'user'},
  john: {id: 'u2', name: 'john', fullName: 'John Roe', email: 'john@example.com', type: 'user'}
};
const developers = {id: 'g1', name: 'Developers', type: 'group'};

const projects = [
  {
    id: 'p1', key: 'DEMO', name: 'Demo', description: 'Imported from the example client', lead: users.jane,
    teamUsers: [users.jane, users.john], teamGroups: [developers],
    fields: [
      {id: 'priority', name: 'Priority', type: 'enum', multiValue: false,
       values: [{type: 'enum', name: 'Normal'}, {type: 'enum', name: 'Critical'}]},
      {id: 'estimate', name: 'Estimate', type: 'integer'}
    ]
  },
  {id: 'p2', key: 'DOCS', name: 'Docs', lead: users.john}
];

const issues = {
  p1: [
    {
      id: '101', key: 'DEMO-1',
      fields: {
        created: '2026-01-05T10:00:00.000Z', author: users.jane, summary: 'The first issue',
        description: 'It starts here', priority: [{type: 'enum', name: 'Critical'}], estimate: '3',
        comments: [{id: 'c1', text: 'A comment', author: users.john, created: '2026-01-06T10:00:00.000Z'}],
        attachments: [{id: 'a1', filename: 'notes.txt', mimeType: 'text/plain', author: users.jane,
                       created: '2026-01-06T11:00:00.000Z'}],
        workItems: [{id: 'w1', text: 'Looked into it', author: users.jane, duration: 90,
                     created: '2026-01-07T10:00:00.000Z'}],
        tags: [{id: 't1', name: 'example', type: 'tag', owner: users.jane}],
        links: [{linkName: 'relates to', target: {id: '102', key: 'DEMO-2'}}]
      },
      history: [{
        id: 'h1', timestamp: '2026-01-06T12:00:00.000Z', author: users.jane,
        fieldChanges: {priority: {removedValues: [{type: 'enum', name: 'Normal'}],
                                  addedValues: [{type: 'enum', name: 'Critical'}]}}
      }]
    },
    {
      id: '102', key: 'DEMO-2',
      fields: {created: '2026-01-08T10:00:00.000Z', author: users.john, summary: 'The second issue',
               priority: [{type: 'enum', name: 'Normal'}]}
    }
  ],
  p2: []
};

const updates = {
  p1: [{
    id: '102', key: 'DEMO-2',
    fields: {created: '2026-01-08T10:00:00.000Z', author: users.john, summary: 'The second issue, updated',
             updated: '2026-02-01T10:00:00.000Z', updatedBy: users.jane}
  }]
};

const articles = {
  p2: [{
    id: '201', key: 'DOCS-A-1',
    fields: {created: '2026-01-09T10:00:00.000Z', author: users.john, summary: 'How to import',
             content: 'Run the example.'}
  }]
};

// The documents after the given one, at most top of them.
function page(documents, after, top) {
  const start = after ? documents.findIndex(d => d.id === after.id) + 1 : 0;
  return documents.slice(start, start + top);
}

class Client {
  constructor(context) {
    this.context = context;
  }

  getServerInfo() {
    return {version: '1.0', time: new Date().toISOString()};
  }

  getProjects() {
    return projects.map(p => ({id: p.id, key: p.key, name: p.name}));
  }

  getProject(projectInfo) {
    return projects.find(p => p.id === projectInfo.id);
  }

  getLinkTypes() {
    return [{id: 'l1', name: 'Relates', sourceToTarget: 'relates to', targetToSource: 'relates to'}];
  }

  getIssues(projectInfo, after, top) {
    return page(issues[projectInfo.id] || [], after, top);
  }

  getIssueUpdates(projectInfo, after, updatedAfter, top) {
    return page(updates[projectInfo.id] || [], after, top);
  }

  getArticles(projectInfo, after, top) {
    return page(articles[projectInfo.id] || [], after, top);
  }

  getUsers(group, skip, top) {
    return group.id === developers.id ? [users.jane, users.john].slice(skip, skip + top) : [];
  }

  getAttachmentContent(project, document, attachment) {
    return {data: 'SGVsbG8gZnJvbSB0aGUgZXhhbXBsZQ==', metadata: {mimeType: 'text/plain', charset: 'UTF-8'}};
  }

  getTimestampFormats() {
    return ["yyyy-MM-dd'T'HH:mm:ss.SSSX"];
  }
}

exports.Client = Client;
