// The English catalogue. shell.NativeText reads the object literal below as JSON: keep its keys
// and values in double quotes.
export default {
  "native.declined": "Declined on this phone.",
  "native.browser_access_confirm": "Let the browser use this account's keys?",
  "dialog.ok": "OK",
  "dialog.cancel": "Cancel",
  "push.channel_chat": "Chats",
  "push.channel_other": "Account",
  "music.queue_title": "Playing music"
};
