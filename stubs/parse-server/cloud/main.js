// The app's cloud code (the app's own server code is not in the repository): every cloud function
// that the app calls, doing its work on this server's data.
// Its queries read and write with the master key, as server code may: the app's users could not read others' rows.
const MASTER = { useMasterKey: true };
const PAGE = 10;

// skip as sent; limit as sent, else the app's page of 10.
function paged(query, request) {
  return query.skip(Number(request.params.skip) || 0).limit(Number(request.params.limit) || PAGE);
}

function students() {
  return new Parse.Query(Parse.User);
}

// The lists whose callers send the current user (as the session or the username param) leave
// that user out.
function notMe(query, request) {
  if (request.user) query.notEqualTo('objectId', request.user.id);
  if (request.params.username) query.notEqualTo('username', request.params.username);
  return query;
}

// The Browse Stories lists (guest and logged-in), whose rows open the student's stories, hold the
// students that have at least one story, never the caller.
function storyTellers(request) {
  return notMe(students().greaterThan('postCount', 0), request);
}

function collegeStudents(request) {
  const college = Parse.Object.extend('Colleges').createWithoutData(request.params.college);
  return students().equalTo('college', college);
}

// The "...Featured" lists: featured students (featuredRating > 0, the app's badge) first, then the
// others, newest first in each part, paged across both. Two queries, because PostgreSQL sorts a
// missing featuredRating before every number.
async function featuredFirst(make, request) {
  const skip = Number(request.params.skip) || 0;
  const featured = make().greaterThan('featuredRating', 0).descending('featuredRating').addDescending('createdAt');
  const count = await featured.count(MASTER);
  const first = skip < count ? await featured.skip(skip).limit(PAGE).find(MASTER) : [];
  if (first.length === PAGE) return first;
  const rest = Parse.Query.or(make().doesNotExist('featuredRating'), make().lessThanOrEqualTo('featuredRating', 0));
  return first.concat(await rest.descending('createdAt').skip(Math.max(0, skip - count)).limit(PAGE - first.length).find(MASTER));
}

// The ViewCount row of a user (its readers and the ids of those who favourited them); a new
// unsaved one if the user has none yet.
async function viewCountOf(userId) {
  const user = Parse.User.createWithoutData(userId);
  const row = await new Parse.Query('ViewCount').equalTo('userId', user).first(MASTER);
  if (row) return row;
  const acl = new Parse.ACL();
  acl.setPublicReadAccess(true);
  return new Parse.Object('ViewCount', { userId: user, ViewCounter: 0, favouriteCounter: [], ACL: acl });
}

async function push(userId, data) {
  const where = new Parse.Query(Parse.Installation).equalTo('userId', userId);
  await Parse.Push.send({ where, data }, MASTER);
}

// Newest Android version, held in the Parse Config key androidVersion (100000 there forces the
// update); 0 while none is set. The app compares it with its own version (versionOfAndroidOnPhone).
async function newestAndroidVersion() {
  const config = await Parse.Config.get(MASTER);
  return Number(config.get('androidVersion')) || 0;
}

Parse.Cloud.define('checkVersionForUpdateAndroid', () => newestAndroidVersion());

// The caller's devices (installations carrying its userId) whose app is older than the newest
// version, compared on the first three characters as the app does.
Parse.Cloud.define('updateApplication', async (request) => {
  if (!request.user) return [];
  const newest = await newestAndroidVersion();
  const devices = await new Parse.Query(Parse.Installation).equalTo('userId', request.user.id).find(MASTER);
  return devices.filter((d) => parseFloat(String(d.get('appVersion')).substring(0, 3)) < newest);
});

Parse.Cloud.define('automaticMatchFeaturedBrowse', (request) => featuredFirst(() => storyTellers(request), request));

Parse.Cloud.define('automaticMatchFeaturedOnly', (request) =>
  paged(storyTellers(request).greaterThan('featuredRating', 0).descending('featuredRating').addDescending('createdAt'), request).find(MASTER));

// Born within two years of dob.
Parse.Cloud.define('ageMatchFeatured', (request) => {
  const dob = new Date(request.params.dob);
  const from = new Date(dob), to = new Date(dob);
  from.setFullYear(dob.getFullYear() - 2);
  to.setFullYear(dob.getFullYear() + 2);
  return featuredFirst(() => storyTellers(request).greaterThanOrEqualTo('dateOfBirth', from).lessThanOrEqualTo('dateOfBirth', to), request);
});

Parse.Cloud.define('nationalityMatchFeatured', async (request) => {
  if (!request.params.countryFrom) return [];
  return featuredFirst(() => storyTellers(request).equalTo('countryFrom', request.params.countryFrom), request);
});

// "Study Dates": students at the same stage as the user named by username (status 1 wants to
// study, 2 studies now, 3 graduated).
Parse.Cloud.define('currentlyStudyingMatch', async (request) => {
  const me = await students().equalTo('username', request.params.username).first(MASTER);
  if (!me || me.get('status') === undefined) return [];
  return paged(storyTellers(request).equalTo('status', me.get('status')).descending('createdAt'), request).find(MASTER);
});

// Students have no location of their own: near means their college lies within 50 km.
Parse.Cloud.define('nearMeMatchFeatured', (request) => {
  const here = new Parse.GeoPoint(Number(request.params.latitude), Number(request.params.longitude));
  const colleges = new Parse.Query('Colleges').withinKilometers('location', here, 50);
  return featuredFirst(() => storyTellers(request).matchesQuery('college', colleges), request);
});

// The college lists show all of the college's students, stories or not.
Parse.Cloud.define('collegeMatchFeatured', async (request) => {
  if (!request.params.college) return [];
  return featuredFirst(() => notMe(collegeStudents(request), request), request);
});

Parse.Cloud.define('collegeMatchNoUserFeatured', async (request) => {
  if (!request.params.college) return [];
  return featuredFirst(() => collegeStudents(request), request);
});

Parse.Cloud.define('collegeProfileStudents', async (request) => {
  if (!request.params.college) return [];
  return paged(collegeStudents(request).descending('createdAt'), request).find(MASTER);
});

// Students whose first or last name holds every word of the search, in any case.
Parse.Cloud.define('studentSearch', async (request) => {
  const words = String(request.params.searchString || '').trim().split(/\s+/).filter(Boolean);
  if (words.length === 0) return [];
  const byWord = words.map((w) => {
    const re = w.replace(/[.*+?^${}()|[\]\\]/g, '\\$&');
    return Parse.Query.or(students().matches('firstName', re, 'i'), students().matches('lastName', re, 'i'));
  });
  return paged(Parse.Query.and(...byWord).ascending('firstName').addAscending('lastName'), request).find(MASTER);
});

// A page of the user's stories, newest first unless order is "ascending"; each as [post].
Parse.Cloud.define('studentsPosts', async (request) => {
  const query = new Parse.Query('Post').equalTo('user', Parse.User.createWithoutData(request.params.userid));
  if (request.params.order === 'ascending') query.ascending('createdAt');
  else query.descending('createdAt');
  const posts = await paged(query, request).find(MASTER);
  return posts.map((post) => [post]);
});

// A flag on a student's story, kept for the reviewers in class Review.
Parse.Cloud.define('reviewUser', async (request) => {
  const user = await students().get(request.params.objectId, MASTER);
  const review = new Parse.Object('Review', { user, ACL: new Parse.ACL() });
  if (request.user) review.set('flaggedBy', request.user);
  await review.save(null, MASTER);
  return true;
});

Parse.Cloud.define('addingFavouritesToViewCount', async (request) => {
  const row = await viewCountOf(request.params.userid);
  row.addUnique('favouriteCounter', request.user.id);
  return [await row.save(null, MASTER)];
});

Parse.Cloud.define('deletingFavouriteViewCount', async (request) => {
  const row = await viewCountOf(request.params.userid);
  row.remove('favouriteCounter', request.user.id);
  return [await row.save(null, MASTER)];
});

// One more reader of the user's stories.
Parse.Cloud.define('addingReadToViewCount', async (request) => {
  const row = await viewCountOf(request.params.userid);
  row.increment('ViewCounter');
  return [await row.save(null, MASTER)];
});

// Pushes to the receiving user's devices with the keys NotificationsCustomReceiver reads.
async function contactPush(request, reason, title, alert) {
  const p = request.params;
  await push(p.receivingUser, {
    alert: `${p.postingUserName} ${alert}`, title, reason,
    postingUserId: p.postingUser, postingUserName: p.postingUserName, postingUserMobile: p.postingUserMobile,
  });
  return reason;
}

Parse.Cloud.define('connectRequestForContact', (request) =>
  contactPush(request, 'contact_request', 'Connection request', 'wishes to connect with you on WhatsApp.'));

Parse.Cloud.define('confirmationOfConnectRequestForContact', (request) =>
  contactPush(request, 'confirmation_contact_request', 'Connection request accepted', 'has agreed to connect with you via WhatsApp!'));

Parse.Cloud.define('rejectionOfConnectRequestForContact', (request) =>
  contactPush(request, 'rejection_contact_request', 'Connection request declined', 'has declined to connect with you on WhatsApp.'));

// Sets the state of the newest request record from senderId to receiverId (also one saved without
// a state yet); the story tag records ("none") stay as they are.
Parse.Cloud.define('setStateContactRequest', async (request) => {
  const p = request.params;
  // (filtered here: until a record has a state, PostgreSQL has no states column to query)
  const records = await new Parse.Query('ContactRequestsRecord').equalTo('senderId', p.senderId).equalTo('receiverId', p.receiverId)
    .descending('createdAt').find(MASTER);
  const record = records.find((r) => r.get('states') !== 'none');
  if (!record) throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'No contact request from this sender to this receiver');
  record.set('states', p.states);
  await record.save(null, MASTER);
  return p.states;
});

// Tells a tagged student about the story just posted by postingUser (its newest post).
Parse.Cloud.define('notifyUser', async (request) => {
  const poster = await students().get(request.params.postingUser, MASTER);
  const post = await new Parse.Query('Post').equalTo('user', poster).descending('createdAt').first(MASTER);
  await push(request.params.userId, {
    alert: `${poster.get('firstName')} ${poster.get('lastName')} just tagged you in their Story.`, title: 'Tagged in a story',
    reason: 'tagged', postingUserId: poster.id, postId: post.id,
  });
  return [post];
});

// postCount: the number of the user's stories, which nothing in the app counts when one is posted
// or deleted.
async function recountPosts(request) {
  const user = request.object.get('user');
  if (!user) return;
  user.set('postCount', await new Parse.Query('Post').equalTo('user', user).count(MASTER));
  await user.save(null, MASTER);
}

Parse.Cloud.afterSave('Post', recountPosts);
Parse.Cloud.afterDelete('Post', recountPosts);

// Every student with a profile has the ViewCount row that the profile and story screens read.
Parse.Cloud.afterSave(Parse.User, async (request) => {
  if (!request.object.get('detailsAdded')) return;
  const row = await viewCountOf(request.object.id);
  if (!row.id) await row.save(null, MASTER);
});
