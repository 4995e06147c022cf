// Cloud functions called by the app (network/ParseCloudCalls.java).
const crypto = require('crypto');
const mail = require('../../stubs/parse/mail');

const SESSION_LENGTH_MS = 365 * 24 * 3600 * 1000;

// Google sign-in: a new session for the user with this email, "" when there is none.
Parse.Cloud.define('getUserSessionToken', async request => {
  const user = await new Parse.Query(Parse.User)
    .equalTo('email', request.params.email)
    .first({ useMasterKey: true });
  if (!user) return '';
  const sessionToken = 'r:' + crypto.randomBytes(16).toString('hex');
  // Parse.Session's fields are read-only in the SDK, so the session is written through REST.
  await Parse.CoreManager.getRESTController().request('POST', 'classes/_Session', {
    sessionToken,
    user: user.toPointer(),
    createdWith: { action: 'login' },
    restricted: false,
    expiresAt: { __type: 'Date', iso: new Date(Date.now() + SESSION_LENGTH_MS).toISOString() },
  }, { useMasterKey: true });
  return sessionToken;
});

// A push to a friend: jsonData (PushHandler.createJsonFromPushObject) becomes the push's data,
// sent to the installations saved with that username (ParseCalls.saveInstallation).
// The SDK's own push channel (PPNS) gives installations no deviceToken; parse-server skips those
// unless the query names deviceToken, so the query matches any token or none.
Parse.Cloud.define('sendPushToUser', async request => {
  const { recipientUserName, jsonData } = request.params;
  const where = new Parse.Query(Parse.Installation)
    .equalTo('username', recipientUserName)
    .notEqualTo('deviceToken', '');
  await Parse.Push.send({ where, data: JSON.parse(jsonData) }, { useMasterKey: true });
  return 'push sent to ' + recipientUserName;
});

// Invitations: friends is a JSON array of {email, name} (ContactsActivity.ReceiverGson).
Parse.Cloud.define('sendEmailToUser', async request => {
  const { fromuser, friends } = request.params;
  const list = JSON.parse(friends);
  for (const friend of list) {
    await mail.sendMail({
      to: friend.email,
      subject: fromuser + ' invites you to Pushtime',
      text: 'Hi ' + (friend.name || friend.email) + ',\n\n' + fromuser +
        ' invites you to Pushtime, to send each other timed reminders.',
    });
  }
  return 'invitations sent: ' + list.length;
});

// The card's mail switch: the push's text mailed to the user's own address.
Parse.Cloud.define('sendEmailPush', async request => {
  const { name, email, text } = request.params;
  await mail.sendMail({ to: email, subject: 'Pushtime reminder for ' + name, text });
  return 'mail sent to ' + email;
});
