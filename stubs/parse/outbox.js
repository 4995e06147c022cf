// Part of the stand-ins for mail and device push (see mail.js, push-adapter.js): each message
// is appended as one JSON line to a file in the outbox directory, where tests can read it.
const fs = require('fs');
const path = require('path');

const dir = process.env.OUTBOX_DIR || path.resolve(__dirname, '../../target/outbox');

function append(fileName, record) {
  fs.mkdirSync(dir, { recursive: true });
  fs.appendFileSync(path.join(dir, fileName), JSON.stringify(record) + '\n');
}

module.exports = { append };
