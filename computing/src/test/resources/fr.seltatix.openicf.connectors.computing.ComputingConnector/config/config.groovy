// data of the test kit (AbstractConnectorObjectTests), seeded by ComputingStandIns
__ACCOUNT__.ok.name = "alice"
__ACCOUNT__.ok.uid = "4001"
__ACCOUNT__.unknown.name = "zoe"
__GROUP__.ok.name = "physics"
__GROUP__.ok.uid = "1001"
__GROUP__.unknown.name = "geology"
