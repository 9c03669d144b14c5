/*
 * Represents one product search parameter, configured through setters for its name, display label
 * and result path.
 */
package de.seltatec.android.model.productsearch;

import java.util.ArrayList;

public class ProductSearchParameter {

	public ProductSearchParameter() {
		ArrayList<String> availableValues = new ArrayList<String>();
	}

	public void setPath(String path) {
	}

	public void setName(String name) {
	}

	public void setLabel(String label) {
	}

}
