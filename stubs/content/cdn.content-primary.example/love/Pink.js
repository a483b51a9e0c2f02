{"Images": [
	{"base": "rose2", "img": "https://cdn.content-primary.example/love/rose2.jpg", "src": "https://photos.content-primary.example/rose2", "art": "Ada", "lic": "by", "pub": "2025-03-02"},
	{"base": "heart2", "img": "https://cdn.content-primary.example/love/heart2.jpg", "src": "https://photos.content-primary.example/heart2", "art": "Mia", "lic": "by", "pub": "2026-01-05"}
]}
