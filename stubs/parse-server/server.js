// Stand-in for the app's own Parse backend (not in the repository): parse-server on PostgreSQL
// with PostGIS, serving the app's cloud code on this machine only. Pushes and mails cannot leave
// this machine: the two adapters in adapters.js keep them in outbox/ instead.
const express = require('express');
const path = require('path');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const { PushAdapter, MailAdapter } = require('./adapters');

const port = process.env.PORT || 1337;
const serverURL = `http://127.0.0.1:${port}/parse`;

async function main() {
  const api = new ParseServer({
    databaseURI: process.env.DATABASE_URI || 'postgres://braviren:braviren@127.0.0.1:5432/braviren',
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    appId: process.env.APP_ID || 'braviren',
    clientKey: process.env.CLIENT_KEY || 'braviren-client',
    masterKey: process.env.MASTER_KEY || 'braviren-master',
    serverURL,
    publicServerURL: serverURL,
    appName: 'BraviRen',
    allowClientClassCreation: true,
    enableAnonymousUsers: true,
    // Other students' screens read these _User fields, and sign-up checks whether an email is taken.
    protectedFields: { _User: { '*': [] } },
    // (without this, parse-server merges its default, email, back into the protected fields)
    protectedFieldsOwnerExempt: false,
    // ...which takes users readable by all, as the Parse backend the app was written for made them.
    enforcePrivateUsers: false,
    // Uploaded files (profile photos, story images) are kept on this machine's disk, in files/.
    filesAdapter: new FSFilesAdapter(),
    fileUpload: { enableForPublic: true, enableForAnonymousUser: true, enableForAuthenticatedUser: true },
    push: { adapter: new PushAdapter() },
    emailAdapter: new MailAdapter(),
    // an unknown address gets an error, as from the Parse backend the app was written for
    passwordPolicy: { resetPasswordSuccessOnInvalidEmail: false },
    // Facebook log-ins: parse-server checks each Facebook token with Facebook's servers for the
    // app id that the app's facebook_app_id string names, given here as FACEBOOK_APP_ID.
    auth: { facebook: { appIds: process.env.FACEBOOK_APP_ID ? [process.env.FACEBOOK_APP_ID] : [] } },
    logLevel: process.env.LOG_LEVEL || 'warn',
  });
  await api.start();
  // parse-server hands a push to the adapter only for installations holding a deviceToken, which
  // comes from GCM/FCM registration on a device and cannot be had here: each installation saved
  // without one gets a stand-in token, so the outbox receives every push meant for it.
  Parse.Cloud.beforeSave(Parse.Installation, (request) => {
    if (!request.object.get('deviceToken')) request.object.set('deviceToken', `standin-${request.object.get('installationId')}`);
  });
  const app = express();
  app.use('/parse', api.app);
  app.listen(port, '127.0.0.1', () => console.log(`parse-server on ${serverURL}`));
}

main().catch((e) => {
  console.error(e);
  process.exit(1);
});
