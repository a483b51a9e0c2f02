{"Images": [
	{"base": "heart1", "img": "https://cdn.content-primary.example/love/heart1.jpg", "src": "https://photos.content-primary.example/heart1", "art": "Mia", "lic": "by", "pub": "2025-02-14"},
	{"base": "heart2", "img": "https://cdn.content-primary.example/love/heart2.jpg", "src": "https://photos.content-primary.example/heart2", "art": "Mia", "lic": "by", "pub": "2026-01-05"}
]}
