// The page's side of the native bridge. MainActivity prepends HUB_BASE, BINARY, CAST and BACKUP
// and installs this at document start inside a function of its own.
// norteno.call(ch, ...args) posts {"id","ch","args"} to nortenoNative and resolves with the reply's
// value, or rejects with its error. norteno.frame(channel, handle, bytes) sends a binary frame
// (save/BinaryFrame.kt) where BINARY is on.
const port = window.nortenoNative;
const waiting = new Map();
let next = 1;

if (port) {
  port.onmessage = (event) => {
    let reply;
    try { reply = JSON.parse(event.data); } catch (e) { return; }
    const pending = waiting.get(reply.id);
    if (!pending) return;
    waiting.delete(reply.id);
    if (reply.ok) pending.resolve(reply.value);
    else pending.reject(new Error(reply.error));
  };
}

function post(id, message) {
  return new Promise((resolve, reject) => {
    if (!port) { reject(new Error('no native bridge')); return; }
    waiting.set(id, { resolve, reject });
    port.postMessage(message);
  });
}

function call(ch, ...args) {
  const id = next++;
  return post(id, JSON.stringify({ id, ch, args }));
}

// Header: "MBB1", id (u32), channel (u16), 2 unused bytes, handle (u32); the payload follows.
function frame(channel, handle, bytes) {
  if (!BINARY) return Promise.reject(new Error('binary frames are not supported here'));
  const id = next++;
  const body = new Uint8Array(bytes);
  const buf = new ArrayBuffer(16 + body.length);
  const view = new DataView(buf);
  [0x4d, 0x42, 0x42, 0x31].forEach((b, i) => view.setUint8(i, b));
  view.setUint32(4, id);
  view.setUint16(8, channel);
  view.setUint32(12, handle);
  new Uint8Array(buf, 16).set(body);
  return post(id, buf);
}

window.norteno = Object.freeze({
  hubBase: HUB_BASE, binary: BINARY, cast: CAST, backup: BACKUP, call, frame,
});
