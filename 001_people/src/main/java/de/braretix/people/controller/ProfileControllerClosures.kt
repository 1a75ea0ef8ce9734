package de.braretix.people.controller

import de.braretix.people.business.search.model.SearchField

val ProfileControllerGetSearchConfigurationClosure1x1: (SearchField) -> String = SearchField::id
