// Pushtime's Parse backend: parse-server on PostgreSQL, loopback only.
// The app's side of these settings is src/main/res/values/settings.xml.
const fs = require('fs');
const path = require('path');

// Files (FSFilesAdapter: ./files) and parse-server's logs (./logs) go under the data dir.
const dataDir = path.resolve(__dirname, '../target/backend');
fs.mkdirSync(dataDir, { recursive: true });
process.chdir(dataDir);

const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const RecordingPushAdapter = require('../stubs/parse/push-adapter');

const PORT = 1337;

const server = new ParseServer({
  databaseURI: process.env.DATABASE_URI || 'postgres://pushtime:pushtime@127.0.0.1:5432/pushtime',
  appId: 'pushtime',
  clientKey: 'pushtime-client-key',
  masterKey: 'pushtime-master-key',
  serverURL: `http://localhost:${PORT}/parse`,
  cloud: path.join(__dirname, 'cloud/main.js'),
  allowClientClassCreation: true,
  // The app finds friends by username and, signed in, by email (ContactsActivity).
  enforcePrivateUsers: false,
  protectedFields: { _User: { '*': ['email'], authenticated: [] } },
  filesAdapter: new FSFilesAdapter({ filesSubDirectory: 'pushtime' }),
  push: { adapter: new RecordingPushAdapter() },
});

// On PostgreSQL a query on a field that no saved push holds yet fails, so the fields that the
// app's queries name (network/ParseQueries.java) are added to the pushes' class at start.
async function addQueriedFields() {
  const fields = {
    userid: 'String', username: 'String', receiverusername: 'String', notify_id: 'String',
    category: 'Number', location: 'GeoPoint', public: 'Boolean', archived: 'Boolean',
    copied: 'Boolean', hasalarm: 'Boolean',
  };
  const schema = new Parse.Schema('timestamp');
  const current = await schema.get().then(found => found.fields, () => null);
  for (const [name, type] of Object.entries(fields)) {
    if (!current || !current[name]) schema.addField(name, type);
  }
  await (current ? schema.update() : schema.save());
}

async function main() {
  await server.start();
  const app = express();
  app.use('/parse', server.app);
  await new Promise(resolve => app.listen(PORT, '127.0.0.1', resolve));
  await addQueriedFields();
  console.log(`parse-server on http://127.0.0.1:${PORT}/parse`);
}

main().catch(e => {
  console.error(e);
  process.exit(1);
});
