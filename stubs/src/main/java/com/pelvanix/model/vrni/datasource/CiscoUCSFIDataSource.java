// Stand-in for the maker's model library (not available): Cisco UCS fabric interconnect data source.
package com.pelvanix.model.vrni.datasource;

import com.pelvanix.model.core.PasswordCredentialsBaseDataSource;

public class CiscoUCSFIDataSource extends PasswordCredentialsBaseDataSource {

    private static final long serialVersionUID = 1L;
}
