// Stand-in for Google Play services' Person: the profile (name, picture, cover) of a Google account.
package com.google.android.gms.plus.model.people;

public class Person {
    private final String displayName;
    private final Image image;
    private final Cover cover;

    /**
     * Built straight from strings here; in Play services Person is an interface whose instances
     * come from the People API.
     */
    public Person(String displayName, String imageUrl, String coverUrl) {
        this.displayName = displayName;
        this.image = imageUrl == null ? null : new Image(imageUrl);
        this.cover = coverUrl == null ? null : new Cover(new Cover.CoverPhoto(coverUrl));
    }

    public String getDisplayName() {
        return displayName;
    }

    public Image getImage() {
        return image;
    }

    public Cover getCover() {
        return cover;
    }

    public static class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    public static class Cover {
        private final CoverPhoto coverPhoto;

        Cover(CoverPhoto coverPhoto) {
            this.coverPhoto = coverPhoto;
        }

        public CoverPhoto getCoverPhoto() {
            return coverPhoto;
        }

        public static class CoverPhoto {
            private final String url;

            CoverPhoto(String url) {
                this.url = url;
            }

            public String getUrl() {
                return url;
            }
        }
    }
}
