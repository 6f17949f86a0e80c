// Stand-ins for push delivery (GCM/FCM) and outgoing mail, which cannot be reached from here:
// each accepts what parse-server hands it and appends it as one JSON line to outbox/pushes.jsonl
// or outbox/mails.jsonl, where a test or a run reads it.
const fs = require('fs');
const path = require('path');

const outbox = process.env.OUTBOX || path.join(__dirname, 'outbox');

function keep(file, record) {
  fs.mkdirSync(outbox, { recursive: true });
  fs.appendFileSync(path.join(outbox, file), JSON.stringify(record) + '\n');
}

class PushAdapter {
  getValidPushTypes() {
    return ['android', 'ios'];
  }

  send(body, installations) {
    keep('pushes.jsonl', {
      data: body.data,
      where: body.where,
      installations: installations.map((i) => i.objectId),
    });
    return Promise.resolve(installations.map((i) => ({ transmitted: true, device: i })));
  }
}

class MailAdapter {
  sendMail(mail) {
    keep('mails.jsonl', mail);
    return Promise.resolve();
  }
}

module.exports = { PushAdapter, MailAdapter };
