// Stand-in for the maker's query library (not available): search counts answered from the in-memory store (no Elasticsearch).
package com.pelvanix.query;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vrni.datasource.core.BaseDataSource;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ESClient;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchUtils {

    private static final Logger logger = LoggerFactory.getLogger(SearchUtils.class);

    private static final Pattern DATA_SOURCES_BY_MANAGER =
            Pattern.compile("data source where baseDataSource\\.manager\\.modelkey = '([^']*)'",
                    Pattern.CASE_INSENSITIVE);

    private final DataModel dataModel;
    private final ConfigStore configStore;

    public SearchUtils(DataModel dataModel, Schema schema, ConfigStore configStore, Object queryCache, ESClient esClient,
                       boolean cacheResults) {
        this.dataModel = dataModel;
        this.configStore = configStore;
    }

    public DataModel getDataModel() {
        return dataModel;
    }

    // Data sources of a manager are counted from the store; other queries (flows ...) have no data here: 0.
    public int getSearchCountResult(int customerId, String query, QueryContext.QuerySource source) {
        Matcher m = DATA_SOURCES_BY_MANAGER.matcher(query.trim());
        if (!m.matches()) {
            logger.debug("No search index here, count 0 for query: {}", query);
            return 0;
        }
        String canonical = BaseCoreEntity.PropertyName._canonical.name();
        int count = 0;
        for (ObjectType type : ObjectType.values()) {
            if (!type.name().endsWith("_DATA_SOURCE")) {
                continue;
            }
            for (ModelKey.WithTime mk : configStore.listEntities(customerId, type.getNumber(), canonical)) {
                Object entity = configStore.getEntity(mk.getModelKey(), canonical);
                if (entity instanceof BaseDataSource ds && ds.getManager() != null
                        && m.group(1).equals(ds.getManager().getModelKey().getKey())) {
                    count++;
                }
            }
        }
        return count;
    }
}
