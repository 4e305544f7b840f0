/*
 * Carries one recipe's values in package-visible fields, which DatabaseHandler.addContact copies
 * into the recipes columns of the same names.
 */
package com.fenvirix.vegetarianrecipes;

/**
 * recipe stored on the phone
 */
public class Contact {

	int id;
	/**
	 * All but id are text, matching the table's TEXT columns.
	 */
	String name,imageurl,tduration,ingradiants,description,servings,calories,nutritionalfacts;

	public Contact(int id, String name, String imageurl, String tduration, String ingradiants,
			String description, String servings, String calories, String nutritionalfacts) {
		this.id=id;
		this.name=name;
		this.imageurl=imageurl;
		this.tduration=tduration;
		this.ingradiants=ingradiants;
		this.description=description;
		this.servings=servings;
		this.calories=calories;
		this.nutritionalfacts=nutritionalfacts;
	}
}
