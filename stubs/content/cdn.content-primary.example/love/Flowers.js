{"Images": [
	{"base": "img/rose1", "img": "https://cdn.content-primary.example/love/img/rose1.jpg", "src": "https://photos.content-primary.example/rose1", "art": "Ada", "lic": "by", "pub": "2025-03-01"},
	{"base": "img/rose2", "img": "https://cdn.content-primary.example/love/img/rose2.jpg", "src": "https://photos.content-primary.example/rose2", "art": "Ada", "lic": "by", "pub": "2025-03-02"},
	{"base": "img/rose3", "img": "https://cdn.content-primary.example/love/img/rose3.jpg", "src": "https://photos.content-primary.example/rose3", "art": "Ben", "lic": "by", "pub": "2025-04-10"},
	{"base": "img/tulip1", "img": "https://cdn.content-primary.example/love/img/tulip1.jpg", "src": "https://photos.content-primary.example/tulip1", "art": "Noah", "lic": "by", "pub": "2026-02-01"},
	{"base": "img/lily1", "img": "https://cdn.content-primary.example/love/img/lily1.jpg", "src": "https://photos.content-primary.example/lily1", "art": "Lea", "lic": "by", "pub": "2025-06-20"}
]}
