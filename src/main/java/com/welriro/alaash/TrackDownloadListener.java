/*
 * Passes a media request's result, together with the item it was made for, to the owner's download
 * handler, and records the filename of certain failures on the owner.
 */
package com.welriro.alaash;

final class TrackDownloadListener implements MediaRequest.Callback {
	
	final Audioplayer_1591274261_c37bdd63c1 owner;
	
	final AudioItem item;
	
	TrackDownloadListener(Audioplayer_1591274261_c37bdd63c1 owner, AudioItem item) {
		
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(FetchResult result) {
		
		Audioplayer_1591274261_c37bdd63c1.handleDownloadResult(this.owner, this.item, result);
	}

    /**
     * Any other code leaves the previous lastFailedFile unchanged.
     */
    @Override
    public final void onStatus(String filename, int errorCode) {

        // remember the file only for these two error codes

        if (errorCode == -3 || errorCode == -1) {

            owner.lastFailedFile = filename;
        }
    }
}
