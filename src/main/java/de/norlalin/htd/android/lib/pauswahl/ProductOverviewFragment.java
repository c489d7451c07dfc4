package de.norlalin.htd.android.lib.pauswahl;

/**
 * Ticket shop entry from outside (start function 12): the same screen as the product selection.
 */
public class ProductOverviewFragment extends ProductSelectionFragment {
}
