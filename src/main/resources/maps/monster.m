@map1Start
@count=2
@mon|@id=3|@mx=1300|@my=288|@dir=left|@speed=2|@lSteps=30|@rSteps=30|@level=2|
@mon|@id=0|@mx=1500|@my=250|@dir=left|@speed=2|@lSteps=30|@rSteps=30|@level=2|
@map1End
