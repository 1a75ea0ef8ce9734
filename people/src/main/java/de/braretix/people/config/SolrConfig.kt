/*
 * Builds the single SolrClient bean on the JDK HTTP client from the property people.solr-url. The
 * tests put a @Primary embedded client beside it.
 */
package de.braretix.people.config

import org.apache.solr.client.solrj.SolrClient
import org.apache.solr.client.solrj.impl.HttpJdkSolrClient
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class SolrConfig {

    @Bean
    fun solrClient(@Value("\${people.solr-url}") solrUrl: String): SolrClient = HttpJdkSolrClient.Builder(solrUrl).build()
}
