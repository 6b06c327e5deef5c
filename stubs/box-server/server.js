// Stand-in for the box server that commands the displays: a socket.io server on 127.0.0.1 (port
// from the PORT setting, default 3000), path /box/v1. Each event that a display sends is printed
// on standard output as one JSON line {"event": ..., "data": ...}; each JSON line typed on
// standard input ({"event": ..., "data": ...}) is emitted to every connected display.
const http = require('http');
const readline = require('readline');
const { Server } = require('socket.io');

const port = Number(process.env.PORT || 3000);
const httpServer = http.createServer();
const io = new Server(httpServer, { path: '/box/v1', transports: ['websocket'] });

io.on('connection', (socket) => {
  socket.onAny((event, ...args) => {
    console.log(JSON.stringify({ event, data: args.length > 1 ? args : args[0] }));
  });
});

readline.createInterface({ input: process.stdin }).on('line', (line) => {
  if (!line.trim()) return;
  try {
    const { event, data } = JSON.parse(line);
    io.emit(event, data);
  } catch (e) {
    console.error(`not a JSON line: ${e.message}`);
  }
});

httpServer.listen(port, '127.0.0.1', () => {
  console.error(`box server listening on 127.0.0.1:${port}`);
});
