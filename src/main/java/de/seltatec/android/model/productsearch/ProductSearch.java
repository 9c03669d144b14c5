/*
 * Defines five product search filters: manufacturer name, article class, manufacturer program,
 * billing mark and availability. Each has a key, a German display label and a path into the
 * mainFilters of the search result. The current value of each filter is kept in a map by key.
 * Construction calls initParameters, which builds the parameters and gives every key an empty
 * value. Because the class extends Observable, observers can register with any instance.
 */
package de.seltatec.android.model.productsearch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Observable;

public class ProductSearch extends Observable {

	/**
	 * Keyed by the same names given to the parameters; after construction it holds exactly five
	 * entries, each an empty string.
	 */
	HashMap<String, String> filters = new HashMap<String, String>();

	public ProductSearch() {
		new HashMap<>();
		new ArrayList<>();
		new ArrayList<>();
		initParameters();
	}

	/**
	 * Public, so it can be called again; HashMap.put replaces the existing entries, so a second
	 * call still leaves five keys, each set back to an empty string.
	 */
	public void initParameters() {

		ProductSearchParameter manufacturerName = new ProductSearchParameter();
		manufacturerName.setName("MANUFACTURER_NAME");
		manufacturerName.setLabel("Hersteller");
		// The path picks the filter whose name equals this parameter's name; the four paths below
		// follow the same pattern with only that name changed.
		manufacturerName
				.setPath("de.idon.seltatec.custom.sonepar.model.SoneparProductSearchResult/mainFilters/filter[name='MANUFACTURER_NAME']/values/string");
		ProductSearchParameter articleClass = new ProductSearchParameter();
		articleClass.setName("ARTICLE_CLASS");
		articleClass.setLabel("Artikelklasse");
		articleClass
				.setPath("de.idon.seltatec.custom.sonepar.model.SoneparProductSearchResult/mainFilters/filter[name='ARTICLE_CLASS']/values/string");
		ProductSearchParameter manufacturerProgram = new ProductSearchParameter();
		manufacturerProgram.setName("MANUFACTURER_PROGRAM");
		manufacturerProgram.setLabel("Herstellerprogramm");
		manufacturerProgram
				.setPath("de.idon.seltatec.custom.sonepar.model.SoneparProductSearchResult/mainFilters/filter[name='MANUFACTURER_PROGRAM']/values/string");
		ProductSearchParameter billingMark = new ProductSearchParameter();
		billingMark.setName("BILLING_MARK");
		billingMark.setLabel("Abrechn. Kennz.");
		billingMark
				.setPath("de.idon.seltatec.custom.sonepar.model.SoneparProductSearchResult/mainFilters/filter[name='BILLING_MARK']/values/string");

		ProductSearchParameter availability = new ProductSearchParameter();
		availability.setName("AVAILABILITY");
		availability.setLabel("Auf Lager");
		availability
				.setPath("de.idon.seltatec.custom.sonepar.model.SoneparProductSearchResult/mainFilters/filter[name='AVAILABILITY']/values/string");

		// These keys must match the names set above for the map and the parameters to line up.
		filters.put("MANUFACTURER_NAME", "");
		filters.put("ARTICLE_CLASS", "");
		filters.put("MANUFACTURER_PROGRAM", "");
		filters.put("BILLING_MARK", "");
		filters.put("AVAILABILITY", "");

		// The list keeps the parameters in the order above, starting with manufacturer name and
		// ending with availability.
		ArrayList<ProductSearchParameter> parameters = new ArrayList<ProductSearchParameter>(
				Arrays.asList(manufacturerName, articleClass,
						manufacturerProgram, billingMark, availability));

		ArrayList<String> availableValues = new ArrayList<String>();

	}

}
