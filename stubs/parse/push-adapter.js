// Stand-in for parse-server's device push adapter (GCM/APNs delivery cannot be reached here).
// It delivers nothing: each push is recorded as one line of <outbox>/push.jsonl:
// {"time", "pushStatus", "installations": [{"objectId", "installationId", "username", "deviceType"}], "data"}.
const outbox = require('./outbox');

class RecordingPushAdapter {
  getValidPushTypes() {
    return ['android', 'ios'];
  }

  send(body, installations, pushStatus) {
    outbox.append('push.jsonl', {
      time: new Date().toISOString(),
      pushStatus,
      installations: installations.map(i => ({
        objectId: i.objectId,
        installationId: i.installationId,
        username: i.username,
        deviceType: i.deviceType,
      })),
      data: body.data,
    });
    return Promise.resolve(installations.map(i => ({
      device: { deviceType: i.deviceType, deviceToken: i.deviceToken },
      transmitted: true,
    })));
  }
}

module.exports = RecordingPushAdapter;
