// Stand-in for Alchemy's Ethereum mainnet JSON-RPC (POST /v2/<key>) and Prices API
// (GET /prices/v1/<key>/tokens/by-symbol?symbols=ETH), for tests on loopback only.
// JSON-RPC goes to an in-memory ganache chain (chain id 1, instamine); fund accounts with
// ganache's evm_setAccountBalance. The ETH/USD price is the --price it was started with.
// Usage: node server.js [--port N] [--price 3000.00] [--price-age SECONDS]; prints "listening on http://127.0.0.1:PORT".
const http = require("http");
const ganache = require("ganache");

const arg = (name, fallback) => {
  const i = process.argv.indexOf(name);
  return i < 0 ? fallback : process.argv[i + 1];
};
const price = arg("--price", "3000.00");
const priceAgeMs = Number(arg("--price-age", "0")) * 1000;
const provider = ganache.provider({ chain: { chainId: 1 }, miner: { instamine: "eager" }, logging: { quiet: true } });

const call = async ({ id, method, params }) => {
  try {
    // ganache 7.9.2 takes a raw transaction with nonce 0 as nonce-less and would run it again:
    // refuse a transaction the chain already has, as a mainnet node does.
    if (method === "eth_sendRawTransaction") {
      const hash = await provider.request({ method: "web3_sha3", params });
      const known = await provider.request({ method: "eth_getTransactionByHash", params: [hash] });
      if (known) throw { code: -32000, message: "already known" };
    }
    return { jsonrpc: "2.0", id, result: await provider.request({ method, params: params || [] }) };
  } catch (e) {
    return { jsonrpc: "2.0", id, error: { code: e.code || -32000, message: e.message } };
  }
};

const server = http.createServer((req, res) => {
  let body = "";
  req.on("data", (chunk) => (body += chunk));
  req.on("end", async () => {
    const send = (status, value) => {
      res.writeHead(status, { "Content-Type": "application/json" });
      res.end(JSON.stringify(value));
    };
    try {
      if (req.method === "POST" && /^\/v2\/[^/]+$/.test(req.url)) {
        const payload = JSON.parse(body);
        send(200, Array.isArray(payload) ? await Promise.all(payload.map(call)) : await call(payload));
      } else if (req.method === "GET" && /^\/prices\/v1\/[^/]+\/tokens\/by-symbol\?symbols=ETH$/.test(req.url)) {
        const prices = [{ currency: "usd", value: price, lastUpdatedAt: new Date(Date.now() - priceAgeMs).toISOString() }];
        send(200, { data: [{ symbol: "ETH", prices, error: null }] });
      } else {
        send(404, { error: { message: "Not found." } });
      }
    } catch (e) {
      send(400, { error: { message: e.message } });
    }
  });
});

server.listen(Number(arg("--port", "0")), "127.0.0.1", () => {
  console.log(`listening on http://127.0.0.1:${server.address().port}`);
});
