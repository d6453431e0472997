/*
 * Response callback type specialised to a list of Department values.
 */
package com.garrilio.bold.boldchat.visitor.api

import com.garrilio.core.Department
import com.welrolix.sdkcore.utils.network.OnResponse

interface DepartmentsResponse : OnResponse<List<Department>>
