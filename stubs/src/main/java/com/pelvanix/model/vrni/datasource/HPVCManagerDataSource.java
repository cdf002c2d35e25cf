// Stand-in for the maker's model library (not available): HP Virtual Connect manager data source.
package com.pelvanix.model.vrni.datasource;

import com.pelvanix.model.core.PasswordCredentialsBaseDataSource;

public class HPVCManagerDataSource extends PasswordCredentialsBaseDataSource {

    private static final long serialVersionUID = 1L;
}
