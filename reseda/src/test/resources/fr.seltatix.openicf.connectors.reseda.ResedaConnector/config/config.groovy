// Read by TestHelpers.getProperties(ResedaConnector.class): the RESEDA stand-in the basic tests start
connector.serviceAddress = "http://127.0.0.1:18907"
