// Stands in for the Tapp app's backend cloud code, written from the app's own calls: the sign-up
// and log-in functions of LoginActivity, checkIds (MainActivity), checkForInvitations
// (SocialManager), the pairing of Tapps into a Match (TappActivity polls Match by its session
// guid) and the Relationship the contact detail screen reads.
const crypto = require('crypto');

const master = { useMasterKey: true };

// Two Tapps pair when their tap times are this close and they are this close by, or when one
// phone saw the other's beacon.
const MATCH_WINDOW_MS = 5000;
const MATCH_DISTANCE_KM = 0.1;

// A new session for a user found or made here (the social log-ins have no password to log in with).
async function newSession(user, provider) {
  const token = 'r:' + crypto.randomBytes(16).toString('hex');
  const session = new Parse.Object('_Session');
  session.set('user', user);
  session.set('sessionToken', token);
  session.set('expiresAt', new Date(Date.now() + 365 * 24 * 3600 * 1000));
  session.set('createdWith', { action: 'login', authProvider: provider });
  session.set('restricted', false);
  await session.save(null, master);
  return token;
}

// AccountData is one private object per user, pointed to by _User.accountData (as User.kt makes it).
function newAccountData(user) {
  const account = new Parse.Object('AccountData');
  const acl = new Parse.ACL();
  acl.setReadAccess(user, true);
  acl.setWriteAccess(user, true);
  account.setACL(acl);
  account.set('user', user);
  return account;
}

Parse.Cloud.define('doEmailSignup', async (req) => {
  const user = new Parse.User();
  user.set('username', req.params.email);
  user.set('email', req.params.email);
  user.set('password', req.params.password);
  await user.signUp();
  // Sign-ups from cloud code get no session: log the new user in for one.
  return (await Parse.User.logIn(req.params.email, req.params.password)).getSessionToken();
});

Parse.Cloud.define('doEmailLogin', async (req) => {
  const user = await Parse.User.logIn(req.params.email, req.params.password);
  return user.getSessionToken();
});

// Finds the user whose AccountData holds the service's user id in idColumn, or makes one with
// isNewUser = true and its AccountData; then keeps the given fields there, as SocialManager does
// when that service is connected, and returns a session token.
async function socialLogin(provider, idColumn, fields, shownKey, names) {
  const id = fields[idColumn];
  if (!id) {
    throw new Parse.Error(Parse.Error.VALIDATION_ERROR, 'userId is required.');
  }
  let account = await new Parse.Query('AccountData').equalTo(idColumn, id).include('user').first(master);
  let user = account && account.get('user');
  if (!user) {
    user = new Parse.User();
    user.set('username', crypto.randomBytes(12).toString('hex'));
    user.set('password', crypto.randomBytes(24).toString('hex'));
    user.set('isNewUser', true);
    await user.signUp(null, master);
    account = newAccountData(user);
    for (const key of Object.keys(names)) {
      if (names[key]) account.set(key, names[key]);
    }
  }
  for (const key of Object.keys(fields)) {
    if (fields[key] !== undefined) account.set(key, fields[key]);
  }
  account.addUnique('personalKeys', shownKey);
  account.addUnique('shownPersonalKeys', shownKey);
  await account.save(null, master);
  if (!user.get('accountData') || user.get('accountData').id !== account.id) {
    user.set('accountData', account);
    await user.save(null, master);
  }
  return newSession(user, provider);
}

Parse.Cloud.define('doFacebookLogin', async (req) => {
  const p = req.params;
  // The app sends the expiry as Java's Date.toString() text.
  const expiration = new Date(p.facebookTokenExpiration);
  return socialLogin('facebook', 'facebookID', {
    facebookID: p.userId,
    facebookToken: p.facebookToken,
    facebookTokenExpiration: isNaN(expiration.getTime()) ? undefined : expiration,
    facebookFullName: p.fullName,
    facebookEmail: p.facebookEmail,
  }, 'facebookID', { givenName: p.firstName, familyName: p.lastName });
});

Parse.Cloud.define('doTwitterLogin', async (req) => {
  const p = req.params;
  return socialLogin('twitter', 'twitterID', {
    twitterID: p.userId,
    twitterScreenName: p.twitterScreenName,
    twitterAuthToken: p.twitterAuthToken,
    twitterAuthTokenSecret: p.twitterAuthTokenSecret,
  }, 'twitterScreenName', {});
});

// Gives the caller a beaconMajor/beaconMinor pair no other user has, when it has none yet.
Parse.Cloud.define('checkIds', async (req) => {
  const user = req.user;
  if (user.get('beaconMajor') && user.get('beaconMinor')) {
    return {};
  }
  let major, minor;
  do {
    major = crypto.randomInt(1, 65536);
    minor = crypto.randomInt(1, 65536);
  } while (await new Parse.Query(Parse.User).equalTo('beaconMajor', major).equalTo('beaconMinor', minor).first(master));
  user.set('beaconMajor', major);
  user.set('beaconMinor', minor);
  await user.save(null, master);
  return { changed: true };
}, { requireUser: true });

// The params are the caller's phone numbers (keyed by the personal and work phone keys). Returns
// the ids of the Invitations whose invites hold one of them (compared as digits) and lets the
// caller read those Invitations.
Parse.Cloud.define('checkForInvitations', async (req) => {
  const phones = Object.values(req.params).map((v) => String(v).replace(/[^0-9]/g, '')).filter((v) => v.length > 0);
  if (phones.length === 0) {
    return [];
  }
  const invitations = await new Parse.Query('Invitation').containedIn('invites', phones).limit(1000).find(master);
  for (const invitation of invitations) {
    const acl = invitation.getACL() || new Parse.ACL();
    acl.setReadAccess(req.user, true);
    invitation.setACL(acl);
  }
  await Parse.Object.saveAll(invitations, master);
  return invitations.map((invitation) => invitation.id);
}, { requireUser: true });

// Tapps are paired one at a time, so two Tapps saved together cannot both make a Match.
let matching = Promise.resolve();

Parse.Cloud.afterSave('Tapp', (req) => {
  // Only a newly made Tapp is paired; the updates below save Tapps again.
  if (req.original) {
    return;
  }
  const run = matching.then(() => matchTapp(req.object.id));
  matching = run.catch((e) => console.error('Tapp matching failed', e));
  return matching;
});

function sawBeaconOf(a, b) {
  const major = b.get('beaconMajor');
  const minor = b.get('beaconMinor');
  return !!major && !!minor && (a.get('beaconData') || []).some((x) => x.major === major && x.minor === minor);
}

function closeBy(a, b) {
  const la = a.get('location');
  const lb = b.get('location');
  return !!la && !!lb && la.kilometersTo(lb) <= MATCH_DISTANCE_KM;
}

async function matchTapp(id) {
  const tapp = await new Parse.Query('Tapp').get(id, master);
  const user = tapp.get('user');
  if (tapp.get('matched') || !user) {
    return;
  }
  const time = (tapp.get('tapTime') || tapp.createdAt).getTime();
  const candidates = await new Parse.Query('Tapp')
    .notEqualTo('user', user)
    .greaterThanOrEqualTo('tapTime', new Date(time - MATCH_WINDOW_MS))
    .lessThanOrEqualTo('tapTime', new Date(time + MATCH_WINDOW_MS))
    .limit(100)
    .find(master);
  const other = candidates
    .filter((c) => !c.get('matched') && (closeBy(tapp, c) || sawBeaconOf(tapp, c) || sawBeaconOf(c, tapp)))
    .sort((a, b) => Math.abs(a.get('tapTime').getTime() - time) - Math.abs(b.get('tapTime').getTime() - time))[0];
  if (!other) {
    return;
  }

  // The Tapp found is side 1, the one just saved side 2.
  const tapp1 = other;
  const tapp2 = tapp;
  const user1 = tapp1.get('user');
  const user2 = tapp2.get('user');
  const readByBoth = new Parse.ACL();
  readByBoth.setReadAccess(user1.id, true);
  readByBoth.setReadAccess(user2.id, true);

  const match = new Parse.Object('Match');
  match.setACL(readByBoth);
  match.set('user1', user1);
  match.set('user2', user2);
  match.set('tapp1', tapp1);
  match.set('tapp2', tapp2);
  match.set('location', tapp2.get('location') || tapp1.get('location'));
  match.set('user1Profile', tapp1.get('profileData') || {});
  match.set('user2Profile', tapp2.get('profileData') || {});
  match.set('user1Professional', !!tapp1.get('professional'));
  match.set('user2Professional', !!tapp2.get('professional'));
  match.set('sessionGuids', [tapp1.get('sessionGuid'), tapp2.get('sessionGuid')]);
  await match.save(null, master);

  tapp1.set('matched', true);
  tapp1.set('tapp', tapp2);
  tapp2.set('matched', true);
  tapp2.set('tapp', tapp1);
  await Parse.Object.saveAll([tapp1, tapp2], master);

  const when = new Date(time);
  // By user1/user2 either way round: containsAll on users fails on PostgreSQL until the class exists.
  let relationship = await Parse.Query.or(
    new Parse.Query('Relationship').equalTo('user1', user1).equalTo('user2', user2),
    new Parse.Query('Relationship').equalTo('user1', user2).equalTo('user2', user1),
  ).first(master);
  if (!relationship) {
    relationship = new Parse.Object('Relationship');
    relationship.setACL(readByBoth);
    relationship.set('users', [user1, user2]);
    relationship.set('user1', user1);
    relationship.set('user2', user2);
    relationship.set('originLocation', match.get('location'));
    relationship.set('initialContact', when);
  }
  relationship.set('mostRecentContact', when);
  relationship.set('recentMatch', match);
  await relationship.save(null, master);
}

// The app asks for its Match with whereEqualTo("sessionGuids", guid), "array contains" in Parse's
// terms, which the PostgreSQL adapter cannot run on an array column: ask for containsAll instead.
Parse.Cloud.beforeFind('Match', (req) => {
  const guid = req.query.toJSON().where.sessionGuids;
  if (typeof guid === 'string') {
    req.query.containsAll('sessionGuids', [guid]);
  }
});
