package de.norlalin.htd.android.lib;

class SearchRunnable implements Runnable {
    final RegionSelectionFragment owner;
    final String query;

    SearchRunnable(RegionSelectionFragment owner, String query) {
        this.owner = owner;
        this.query = query;
    }

    @Override
    public void run() {
        // Suche nur ausloesen, wenn die eingabe > 2 Zeichen ist!
        if (query.length() > 2) {
            owner.startOrganisationFetch(query);
        } else {
            if (query.length() < 3) {
                // Nach einer Online-Suche wieder die lokale Liste anzeigen.
                if (owner.listFetchActive) {
                    owner.applySearchFilter(query);
                    owner.listFetchActive = false;
                }
            }
        }
    }
}
