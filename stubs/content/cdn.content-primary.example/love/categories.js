{
	"categories": ["New", "Flowers", "Hearts"],
	"colors": ["Red", "Pink", "White"],
	"titles": {"Flowers": "Lovely Flowers"},
	"otd": {
		"01-01": {"notif": "A new year full of love"},
		"02-14": {"notif": "Happy Valentine's Day", "notif_image": "https://cdn.content-primary.example/love/heart1_tn0.jpg"},
		"12-24": {"notif": "Love is the best gift"}
	}
}
