// Stand-in for the Mac app, which can't be had here: a small working replacement written from what
// the phone's code sends and expects. HTTP and the WebSocket (/v1/ws) share one port; each line typed
// on standard input (play, pause, playpause, next, previous, seek SECONDS) becomes a command for the phone.
// Usage: node stubs/mac/server.js [--port 48291] [--token T] [--name N] [--host H]
'use strict';
const http = require('http');
const os = require('os');
const readline = require('readline');
const { WebSocketServer } = require('ws');

const args = { port: '48291', token: '', name: 'Playback Mac', host: '10.77.0.1' };
for (let i = 2; i < process.argv.length - 1; i += 2) {
  args[process.argv[i].replace(/^--/, '')] = process.argv[i + 1];
}
const port = Number(args.port);
const queued = [];
let socket = null;
let nextId = 1;

function tokenOf(req) {
  const url = new URL(req.url, 'http://mac');
  return req.headers['x-playback-token'] || url.searchParams.get('token') || '';
}

function paired(req) {
  return !args.token || tokenOf(req) === args.token;
}

function clock(seconds) {
  const s = Math.floor(Number(seconds) || 0);
  return `${Math.floor(s / 60)}:${String(s % 60).padStart(2, '0')}`;
}

function printState(state) {
  let artwork = 'none';
  if (state.artworkBase64) artwork = `image, ${Buffer.from(state.artworkBase64, 'base64').length} bytes`;
  else if (state.artworkURL) artwork = `url ${state.artworkURL}`;
  console.log(`state: ${state.title} — ${state.artist} (${state.album}) on ${state.appName}, ` +
    `${clock(state.position)} of ${clock(state.duration)}, ${state.isPlaying ? 'playing' : 'paused'}, ` +
    `artwork: ${artwork}`);
}

function takeQueued() {
  return queued.splice(0, queued.length);
}

function answer(res, code, body) {
  res.writeHead(code, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

const server = http.createServer((req, res) => {
  const path = new URL(req.url, 'http://mac').pathname;
  if (req.method === 'GET' && path === '/v1/ping') {
    return answer(res, 200, { app: 'Playback.mac', paired: paired(req) });
  }
  if (!paired(req)) return answer(res, 401, { error: 'invalid token' });
  let body = '';
  req.on('data', (chunk) => { body += chunk; });
  req.on('end', () => {
    if (req.method === 'POST' && path === '/v1/playback') {
      try {
        printState(JSON.parse(body));
      } catch (e) {
        return answer(res, 400, { error: 'bad state' });
      }
      return answer(res, 200, { pendingCommands: takeQueued() });
    }
    if (req.method === 'GET' && path === '/v1/commands') return answer(res, 200, { commands: takeQueued() });
    if (req.method === 'POST' && path === '/v1/disconnect') {
      console.log('playback ended on the phone');
      return answer(res, 200, {});
    }
    answer(res, 404, { error: 'not found' });
  });
});

const sockets = new WebSocketServer({ noServer: true });
server.on('upgrade', (req, raw, head) => {
  if (new URL(req.url, 'http://mac').pathname !== '/v1/ws' || !paired(req)) {
    raw.end('HTTP/1.1 401 Unauthorized\r\n\r\n');
    return;
  }
  sockets.handleUpgrade(req, raw, head, (ws) => {
    socket = ws;
    console.log('socket open');
    ws.on('ping', () => console.log('ping'));
    ws.on('message', (data) => {
      let message;
      try {
        message = JSON.parse(data.toString());
      } catch (e) {
        return;
      }
      if (message.type === 'hello') console.log(`hello from ${message.deviceName}`);
      else if (message.type === 'state') printState(message);
      else if (message.type === 'disconnect') console.log('playback ended on the phone');
    });
    ws.on('close', () => {
      if (socket === ws) socket = null;
      console.log('socket closed');
    });
  });
});

readline.createInterface({ input: process.stdin }).on('line', (line) => {
  const [command, seconds] = line.trim().split(/\s+/);
  if (!['play', 'pause', 'playpause', 'next', 'previous', 'seek'].includes(command)) {
    if (command) console.log('commands: play, pause, playpause, next, previous, seek SECONDS');
    return;
  }
  const item = { id: `mac-${nextId++}`, command };
  if (command === 'seek') item.position = Number(seconds) || 0;
  if (socket && socket.readyState === socket.OPEN) {
    socket.send(JSON.stringify({ type: 'command', ...item }));
    console.log(`${command} sent over the socket`);
  } else {
    queued.push(item);
    console.log(`${command} queued for the phone's next HTTP call`);
  }
});

server.listen(port, '0.0.0.0', () => {
  const query = new URLSearchParams({
    host: args.host, port: String(port), token: args.token, mdns: `${os.hostname()}.local`, name: args.name,
  });
  console.log(`Pairing link: playbacklink://pair?${query}`);
});
