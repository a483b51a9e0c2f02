{"Images": [
	{"base": "heart2", "img": "https://cdn.content-primary.example/love/heart2.jpg", "src": "https://photos.content-primary.example/heart2", "art": "Mia", "lic": "by", "pub": "2026-01-05"},
	{"base": "tulip1", "img": "https://cdn.content-primary.example/love/tulip1.jpg", "src": "https://photos.content-primary.example/tulip1", "art": "Noah", "lic": "by", "pub": "2026-02-01"}
]}
