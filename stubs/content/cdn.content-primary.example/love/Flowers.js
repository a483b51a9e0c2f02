{"Images": [
	{"base": "rose1", "img": "https://cdn.content-primary.example/love/rose1.jpg", "src": "https://photos.content-primary.example/rose1", "art": "Ada", "lic": "by", "pub": "2025-03-01"},
	{"base": "rose2", "img": "https://cdn.content-primary.example/love/rose2.jpg", "src": "https://photos.content-primary.example/rose2", "art": "Ada", "lic": "by", "pub": "2025-03-02"},
	{"base": "rose3", "img": "https://cdn.content-primary.example/love/rose3.jpg", "src": "https://photos.content-primary.example/rose3", "art": "Ben", "lic": "by", "pub": "2025-04-10"},
	{"base": "tulip1", "img": "https://cdn.content-primary.example/love/tulip1.jpg", "src": "https://photos.content-primary.example/tulip1", "art": "Noah", "lic": "by", "pub": "2026-02-01"},
	{"base": "lily1", "img": "https://cdn.content-primary.example/love/lily1.jpg", "src": "https://photos.content-primary.example/lily1", "art": "Lea", "lic": "by", "pub": "2025-06-20"}
]}
