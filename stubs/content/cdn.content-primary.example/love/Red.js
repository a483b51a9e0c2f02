{"Images": [
	{"base": "img/rose1", "img": "https://cdn.content-primary.example/love/img/rose1.jpg", "src": "https://photos.content-primary.example/rose1", "art": "Ada", "lic": "by", "pub": "2025-03-01"},
	{"base": "img/heart1", "img": "https://cdn.content-primary.example/love/img/heart1.jpg", "src": "https://photos.content-primary.example/heart1", "art": "Mia", "lic": "by", "pub": "2025-02-14"}
]}
