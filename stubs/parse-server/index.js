// Stands in for the Tapp app's backend: the real Parse Server from npm, on this machine's
// PostgreSQL, with the cloud code the app calls (cloud/main.js). The app's strings parse_app_id,
// parse_client_key and parse_server_url name the settings below. Files (profile photos,
// invitation photos) go under ./files of the working directory; scripts/backend-start.sh starts
// this from the backend's data directory. package.json pins `router` to 2.2.0: parse-server 9.10.0
// reads the matched route's params from router's Layer, which 2.3.0 no longer fills, and then
// every Parse call made from cloud code fails ("Cannot convert undefined or null to object").
const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const port = 1337;

async function main() {
  const server = new ParseServer({
    databaseURI: process.env.DATABASE_URI || 'postgres://tapp:tapp@localhost:5432/tapp',
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    appId: 'tappAppId',
    clientKey: 'tappClientKey',
    masterKey: 'tappMasterKey',
    serverURL: 'http://localhost:' + port + '/parse',
    filesAdapter: new FSFilesAdapter(),
    // The app saves its own classes (AccountData, Tapp, Invitation) from the client.
    allowClientClassCreation: true,
    // The app looks up other users (the other side of a Match or Relationship) from the client.
    enforcePrivateUsers: false,
  });
  await server.start();

  const app = express();
  app.use('/parse', server.app);
  app.listen(port, '127.0.0.1', () => {
    console.log('Tapp parse-server running on http://localhost:' + port + '/parse');
  });
}

main().catch((e) => {
  console.error(e);
  process.exit(1);
});
