/*
 * The news app component holds the news data source, which is set from outside; setNote is
 * overridden to do nothing.
 */
package de.seltatec.android.news;

import de.seltatec.android.core.AppComponent;
import de.seltatec.android.news.datasource.NewsDataSource;

public class AppComponentNews extends AppComponent {

	private NewsDataSource dataSource;

	public NewsDataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(NewsDataSource dataSource) {
		this.dataSource = dataSource;
	}

	
	
	@Override
	public void setNote(String note) {
	}

	

}
