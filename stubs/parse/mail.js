// Stand-in for a mail delivery service (the cloud functions sendEmailPush and sendEmailToUser
// send mail, and no mail service can be reached here). It delivers nothing: each mail is recorded
// as one line of <outbox>/mail.jsonl: {"time", "to", "subject", "text"}.
const outbox = require('./outbox');

function sendMail({ to, subject, text }) {
  if (!to) throw new Error('mail without recipient');
  outbox.append('mail.jsonl', { time: new Date().toISOString(), to, subject, text });
  return Promise.resolve();
}

module.exports = { sendMail };
