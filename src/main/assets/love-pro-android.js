{
	"NAME": "Love Pro",
	"VIEW.Title": "Love Pro",
	"CDN.URL": "https://cdn.content-primary.example/love",
	"CDN.URL2": "https://cdn.content-backup.example/love",
	"SHARE.URL": "https://apps.content-primary.example/lovepro",
	"APB.URL": "market://details?id=com.zalvonex.lovepro",
	"FEATURE.KeepImageLimitMessage": "Upgrade to %@ to keep more than %L images a day."
}
