// Stand-in for Google's Places web API (place autocomplete and place details), which cannot be
// reached here. Answers from places.json on 127.0.0.1:1338:
//   GET /maps/api/place/autocomplete/json?input=TEXT  -> places whose "name, address" contains TEXT
//   GET /maps/api/place/details/json?placeid=ID       -> that place's name and location
const http = require('http');
const places = require('./places.json');

const PORT = 1338;

const describe = p => p.name + ', ' + p.address;

function autocomplete(input) {
  const text = input.trim().toLowerCase();
  const found = text ? places.filter(p => describe(p).toLowerCase().includes(text)) : [];
  return {
    status: found.length ? 'OK' : 'ZERO_RESULTS',
    predictions: found.map(p => ({ description: describe(p), place_id: p.id })),
  };
}

function details(placeId) {
  const p = places.find(place => place.id === placeId);
  if (!p) return { status: 'NOT_FOUND' };
  return {
    status: 'OK',
    result: {
      place_id: p.id,
      name: p.name,
      formatted_address: p.address,
      geometry: { location: { lat: p.lat, lng: p.lng } },
    },
  };
}

http.createServer((req, res) => {
  const url = new URL(req.url, 'http://localhost');
  let status = 200;
  let body;
  if (req.method === 'GET' && url.pathname === '/maps/api/place/autocomplete/json') {
    body = autocomplete(url.searchParams.get('input') || '');
  } else if (req.method === 'GET' && url.pathname === '/maps/api/place/details/json') {
    body = details(url.searchParams.get('placeid') || '');
  } else {
    status = 404;
    body = { status: 'INVALID_REQUEST' };
  }
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' });
  res.end(JSON.stringify(body));
}).listen(PORT, '127.0.0.1', () => console.log(`places stand-in on http://127.0.0.1:${PORT}`));
