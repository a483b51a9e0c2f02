{"Images": [
	{"base": "rose3", "img": "https://cdn.content-primary.example/love/rose3.jpg", "src": "https://photos.content-primary.example/rose3", "art": "Ben", "lic": "by", "pub": "2025-04-10"}
]}
