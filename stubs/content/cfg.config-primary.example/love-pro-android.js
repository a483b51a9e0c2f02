{
	"FEATURE.QuotesNotificationsSchedule": 1,
	"FEATURE.QuotesNotificationsScheduleGenericFill": 1,
	"FEATURE.KeepImageLimit": 5,
	"GALLERY.ArtistMessage": "%A (%L) %S",
	"GALLERY.ArtistLicenseMap.by": "CC BY 4.0",
	"GALLERY.ImageClickMore": 1,
	"SHARE.ImageIntent": 1,
	"SHARE.ImageMessageSubject": "A picture for you",
	"SHARE.ImageMessageBody": "IMAGEURL from NAME: APPURL",
	"NOTIFY": 1,
	"NOTIFY.Action": "Love Pro",
	"NOTIFY.0.Body": "New pictures are waiting for you",
	"NOTIFY.0.Days": 3
}
