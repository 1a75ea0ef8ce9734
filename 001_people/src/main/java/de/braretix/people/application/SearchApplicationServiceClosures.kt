package de.braretix.people.application

import de.braretix.people.business.search.model.SearchField

val SearchApplicationServiceAllProfilesSearchableFieldsClosure: (SearchField) -> String = SearchField::id

val SearchApplicationServiceExportProfilesSearchableFieldsClosure: (SearchField) -> String = SearchField::id
