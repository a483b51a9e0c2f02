{"Images": [
	{"base": "rose1", "img": "https://cdn.content-primary.example/love/rose1.jpg", "src": "https://photos.content-primary.example/rose1", "art": "Ada", "lic": "by", "pub": "2025-03-01"},
	{"base": "heart1", "img": "https://cdn.content-primary.example/love/heart1.jpg", "src": "https://photos.content-primary.example/heart1", "art": "Mia", "lic": "by", "pub": "2025-02-14"}
]}
