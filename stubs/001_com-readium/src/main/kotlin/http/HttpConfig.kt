// Stand-in for the Readium toolkit's HTTP client, which its parser and asset retriever share.
// The stand-in parser opens no remote publication, so it makes no requests.
package http

class HttpConfig
